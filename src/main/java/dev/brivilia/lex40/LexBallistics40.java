package dev.brivilia.lex40;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LexBallistics40 {
    public static final int KIND_MISS = 0, KIND_BLOCK = 1, KIND_BODY = 2, KIND_RICOCHET = 3;
    public static int shots, misses, blockHits, bodyHits, ricochets, suitedHits;
    public static float suitedDamage;
    public static int cloneHits;                 // rounds that ricocheted off a clone
    public static float damageDealt;             // total health removed by body hits
    public static int blockedByAlly;             // shots withheld because a calm-faction body was in the lane
    public static double ricochetMaxRadial = 0.0;       // furthest horizontal distance of a ricochet point from the victim's centre
    public static double ricochetMinHeight = 99.0, ricochetMaxHeight = -99.0;   // ricochet point heights above the victim's feet
    public static int lastKind = -1;

    private LexBallistics40() {}

    /** Scatters {@code dir} by a gaussian-like angle around the aim line, capped at 2.6 × {@code deg},
     *  with a uniformly random direction in the plane perpendicular to flight. */
    public static Vec3 spread(Vec3 dir, float deg, RandomSource r) {
        double sigma = Math.toRadians(deg);
        // The Rayleigh-style magnitude sqrt(-2 ln u) times 0.7071 scales sigma, and the cap keeps
        // the angle at or below 2.6 × sigma. For deg 2, sigma ≈ 0.0349 rad and the cap ≈ 0.0908
        // rad (5.2°). The floor of 1e-6 keeps log finite when the draw is 0; that draw gives about
        // 3.7 × sigma, which the cap then clips.
        double a = Math.min(sigma * 2.6, sigma * Math.sqrt(-2.0 * Math.log(Math.max(1.0e-6, r.m_188500_()))) * 0.7071);
        double phi = r.m_188500_() * Math.PI * 2.0;
        // The helper axis must not be nearly parallel to dir, or the cross product would shrink
        // toward zero; steep shots switch to the X axis.
        Vec3 up = Math.abs(dir.f_82480_) < 0.95 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        // With dir of unit length, u and v are unit vectors spanning the plane perpendicular to
        // flight.
        Vec3 u = dir.m_82537_(up).m_82541_(), v = dir.m_82537_(u).m_82541_();
        return dir.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a) * Math.cos(phi)))
                .m_82549_(v.m_82490_(Math.sin(a) * Math.sin(phi))).m_82541_();
    }

    /** Is the lane from {@code from} to {@code to} free of calm-faction bodies? */
    public static boolean lineOfFireClear(net.minecraft.world.entity.LivingEntity shooter, Vec3 from, Vec3 to) {
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(from, to).m_82400_(1.0);
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, other -> LexFaction40.calm(shooter, other))) {
            // A calm body counts if the lane passes within 0.35 of its box. The first one found
            // stops the search and is counted once.
            if (e.m_20191_().m_82400_(0.35).m_82371_(from, to).isPresent()) { blockedByAlly++; return false; }
        }
        return true;
    }

    /** Hitscan shot with a flat damage amount, regardless of the victim's armor. */
    public static int fire(LivingEntity shooter, Vec3 muzzle, Vec3 dir, double range, float damage, int weapon, int delayMs) {
        return fire(shooter, muzzle, dir, range, damage, damage, false, weapon, delayMs);
    }

    /** Armor-aware hitscan shot: {@code bare} is the damage against no armor, {@code armored}
     *  the damage at 20 armor points or more. */
    public static int fire(LivingEntity shooter, Vec3 muzzle, Vec3 dir, double range, float bare, float armored, int weapon, int delayMs) {
        return fire(shooter, muzzle, dir, range, bare, armored, true, weapon, delayMs);
    }

    /** Linear blend from {@code bare} at 0 armor to {@code armored} at 20 armor. */
    public static float armorScaled(float bare, float armored, float armor) {
        // For bare 10, armored 4 and armor 10: f = 0.5, giving 7. Armor above 20 still gives
        // armored, and negative armor gives bare.
        float f = Mth.m_14036_(armor / 20.0F, 0.0F, 1.0F);
        return bare - (bare - armored) * f;
    }

    /** The raw damage that vanilla armor reduction at (armor, toughness) brings down to {@code fin},
     *  found by bisection. */
    public static float rawForArmor(float fin, float armor, float toughness) {
        // With no armor vanilla reduction changes nothing, so no search is needed; a target of 0
        // or less returns 0.
        if (fin <= 0.0F || armor <= 0.0F) return Math.max(0.0F, fin);
        // Armor never raises damage, so raw ≥ fin. Vanilla armor removes at most 20/25 = 80%, so
        // raw ≤ 5 × fin, which lies inside fin × 8 + 64.
        float lo = fin, hi = fin * 8.0F + 64.0F;
        // After 48 halvings the bracket is below float resolution. hi always reduces to at least
        // fin, so the result never falls short of the target.
        for (int i = 0; i < 48; i++) {
            float mid = (lo + hi) * 0.5F;
            if (CombatRules.m_19272_(mid, armor, toughness) < fin) lo = mid; else hi = mid;
        }
        return hi;
    }

    /** @param rangeScaled true → damage is blended by the victim's armor and dealt as the bullet damage type */
    private static int fire(LivingEntity shooter, Vec3 muzzle, Vec3 dir, double range,
                            float damage, float armored, boolean rangeScaled, int weapon, int delayMs) {
        // On a client level nothing is fired or counted.
        if (!(shooter.m_9236_() instanceof ServerLevel level)) return KIND_MISS;
        shots++;
        Vec3 end = muzzle.m_82549_(dir.m_82490_(range));
        BlockHitResult bh = level.m_45547_(new ClipContext(muzzle, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
        Vec3 stop = bh.m_6662_() == HitResult.Type.MISS ? end : bh.m_82450_();
        LivingEntity victim = null;
        BodyHit best = null;
        // The sweep ends at the block stop point, so bodies behind a wall are never hit.
        net.minecraft.world.phys.AABB sweep = new net.minecraft.world.phys.AABB(muzzle, stop).m_82400_(1.0);
        // Dead, spectating and LexFaction40.gunman bodies are never hit.
        for (Entity e : level.m_6249_(shooter, sweep,
                x -> x instanceof LivingEntity le && le.m_6084_() && !le.m_5833_()
                        && !LexFaction40.gunman(x))) {
            LivingEntity le = (LivingEntity) e;
            BodyHit hit = bodyHit(le, muzzle, stop);
            // The body nearest the muzzle along the lane wins.
            if (hit != null && (best == null || hit.dist() < best.dist())) { best = hit; victim = le; }
        }
        // block 0 and targetId -1 are what the effect receives when there is no block or no
        // victim.
        Vec3 point; Vec3 normal; int kind; int block = 0; int targetId = -1;
        if (victim != null) {
            point = best.point();
            targetId = victim.m_19879_();
            // A bulletproof victim takes no damage; the round is only deflected.
            if (LexFaction40.bulletproof(victim)) {
                kind = KIND_RICOCHET;
                normal = best.normal();
                // reflect about the surface normal with some random jitter
                normal = ricochetDir(dir, normal, level.m_213780_());
                ricochets++;
                double radial = Math.sqrt((point.f_82479_ - victim.m_20185_()) * (point.f_82479_ - victim.m_20185_())
                        + (point.f_82481_ - victim.m_20189_()) * (point.f_82481_ - victim.m_20189_()));
                ricochetMaxRadial = Math.max(ricochetMaxRadial, radial);
                ricochetMinHeight = Math.min(ricochetMinHeight, point.f_82480_ - victim.m_20186_());
                ricochetMaxHeight = Math.max(ricochetMaxHeight, point.f_82480_ - victim.m_20186_());
                if (victim instanceof Player) suitedHits++;
                else if (LexFaction40.clone(victim)) cloneHits++;
            } else {
                kind = KIND_BODY;
                // Body hits send the reversed shot direction as the normal.
                normal = dir.m_82490_(-1.0);
                bodyHits++;
                // Damage is measured as the health drop, so a hit that is absorbed or cancelled
                // counts as 0, and healing never counts negative.
                float before = victim.m_21223_();
                var types = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_);
                // The finally block clears the flag even if hurt() throws.
                LexBallistics40.inBullet = true;
                try {
                    if (rangeScaled) {
                        // If BULLET is not in the registry, the vanilla type used for flat shots
                        // stands in.
                        var bulletType = types.m_203636_(BULLET);
                        var src = new net.minecraft.world.damagesource.DamageSource(
                                bulletType.isPresent() ? bulletType.get()
                                        : types.m_246971_(net.minecraft.world.damagesource.DamageTypes.f_268739_),
                                shooter, shooter);
                        float armor = victim.m_21230_();
                        float fin = armorScaled(damage, armored, armor);
                        float raw = rawForArmor(fin, armor, (float) victim.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_));
                        lastFinalDamage = fin; lastRawDamage = raw; lastVictimArmor = armor; scaledHits++;
                        // clear hurt immunity so this round is not swallowed by an earlier hit
                        victim.f_19802_ = 0;
                        victim.m_6469_(src, raw);
                    } else {
                        // The flat path does not clear hurt immunity, so a fast follow-up round
                        // can be swallowed.
                        victim.m_6469_(new net.minecraft.world.damagesource.DamageSource(
                                types.m_246971_(net.minecraft.world.damagesource.DamageTypes.f_268739_),
                                shooter, shooter), damage);
                    }
                } finally { LexBallistics40.inBullet = false; }
                // suitedDamage counts only players that LexFaction40.superman accepts, while
                // suitedHits counts every player ricochet.
                float dealt = Math.max(0.0F, before - victim.m_21223_());
                damageDealt += dealt;
                if (victim instanceof Player p && LexFaction40.superman(p)) suitedDamage += dealt;
            }
        } else if (bh.m_6662_() != HitResult.Type.MISS) {
            kind = KIND_BLOCK;
            point = bh.m_82450_();
            // The normal is the unit vector of the face the ray struck.
            normal = Vec3.m_82528_(bh.m_82434_().m_122436_());
            BlockState bs = level.m_8055_(bh.m_82425_());
            block = Block.m_49956_(bs);
            blockHits++;
        } else {
            kind = KIND_MISS;
            point = end;
            normal = dir;
            misses++;
        }
        lastKind = kind;
        sendFx(level, shooter.m_19879_(), weapon, kind, muzzle, point, normal, block, targetId, delayMs);
        return kind;
    }

    /** Broadcasts the shot's visual effect to nearby clients. */
    public static void sendFx(ServerLevel level, int shooterId, int weapon, int kind, Vec3 start, Vec3 end, Vec3 normal,
                              int block, int targetId, int delayMs) {
        // The end point travels as a float offset from the double-precision start.
        var shot = new LexNet40.Shot(shooterId, weapon, kind, delayMs, start.f_82479_, start.f_82480_, start.f_82481_,
                (float) (end.f_82479_ - start.f_82479_), (float) (end.f_82480_ - start.f_82480_), (float) (end.f_82481_ - start.f_82481_),
                (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_, block, targetId);
        LexNet40.broadcast(level, start, end, shot);
    }

    /** Damage type used for armor-scaled rounds. */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> BULLET =
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_,
                    new net.minecraft.resources.ResourceLocation("brivilia", "lexcorp_bullet"));
    public static int scaledHits;
    public static float lastFinalDamage;   // intended post-armor damage of the last scaled hit
    public static float lastRawDamage;     // raw damage passed to hurt() for the last scaled hit
    public static float lastVictimArmor;   // victim armor read at impact

    public static final float KNOCKBACK_SCALE = 0.03F;

    /** True while one of our bullets is inside hurt(). */
    static boolean inBullet;

    record BodyHit(Vec3 point, Vec3 normal, double dist) {}

    /** Where the bullet's line meets the victim: standing humanoids use a segmented silhouette
     *  rotated by body yaw; everyone else the slightly inflated bounding box. */
    static BodyHit bodyHit(LivingEntity e, Vec3 a, Vec3 b) {
        net.minecraft.world.phys.AABB bb = e.m_20191_().m_82400_(0.05);
        Optional<Vec3> coarse = bb.m_82371_(a, b);
        // If the muzzle starts inside the box, the hit point is the muzzle itself at distance 0.
        if (coarse.isEmpty() && !bb.m_82390_(a)) return null;
        boolean humanoid = (e instanceof Player || LexFaction40.clone(e))
                && e.m_20089_() == Pose.STANDING && e.m_20206_() > 1.4F
                // fast-moving flying players fall back to the plain box
                && (!(e instanceof Player p) || !p.m_150110_().f_35935_ || !(e.m_20184_().m_82556_() > 0.09));
        if (!humanoid) {
            Vec3 p = coarse.orElse(a);
            return new BodyHit(p, aabbNormal(bb, p, b.m_82546_(a)), p.m_82554_(a));
        }
        // For a height of 0.9, hs = 0.5. Only heights scale; widths stay fixed.
        double hs = e.m_20206_() / 1.8;            // scale relative to a 1.8-tall figure
        double yaw = Math.toRadians(e.f_20883_);   // body yaw
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));   // body +Z in world
        Vec3 r = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));  // body +X in world
        Vec3 o = e.m_20182_();                     // model origin: the entity's feet
        // In the local frame, x runs along r, z along f and y is unchanged, so the part boxes stay
        // axis-aligned.
        Vec3 la = local(a, o, r, f), lb = local(b, o, r, f);
        // Neighbouring parts overlap slightly (legs reach 0.71, the torso starts at 0.70) so no
        // ray slips between them.
        double[][] boxes = {
            {-0.25, 0.0, -0.15, 0.25, 0.71 * hs, 0.15},                       // legs
            {-0.275, 0.70 * hs, -0.175, 0.275, 1.42 * hs, 0.175},             // torso
            {0.235, 0.80 * hs, -0.15, 0.50, 1.42 * hs, 0.15},                 // arm (+X side)
            {-0.50, 0.80 * hs, -0.15, -0.235, 1.42 * hs, 0.15},               // arm (-X side)
            {-0.265, 1.40 * hs, -0.265, 0.265, 1.92 * hs, 0.265}              // head
        };
        BodyHit best = null;
        for (double[] bx : boxes) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    bx[0], bx[1], bx[2], bx[3], bx[4], bx[5]);
            Optional<Vec3> h = box.m_82371_(la, lb);
            if (h.isPresent()) {
                Vec3 lp = h.get();
                // Rotation keeps lengths, so local distances compare the same as world ones.
                double dist = lp.m_82554_(la);
                if (best == null || dist < best.dist()) {
                    Vec3 ln = aabbNormal(box, lp, lb.m_82546_(la));   // LOCAL normal first
                    // back to world space; the normal rotates with its face
                    Vec3 wp = o.m_82549_(r.m_82490_(lp.f_82479_)).m_82520_(0, lp.f_82480_, 0)
                            .m_82549_(f.m_82490_(lp.f_82481_));
                    Vec3 wn = r.m_82490_(ln.f_82479_).m_82520_(0, ln.f_82480_, 0)
                            .m_82549_(f.m_82490_(ln.f_82481_)).m_82541_();
                    best = new BodyHit(wp, wn, dist);
                }
            }
        }
        return best;
    }

    private static Vec3 local(Vec3 p, Vec3 o, Vec3 r, Vec3 f) {
        Vec3 d = p.m_82546_(o);
        return new Vec3(d.m_82526_(r), d.f_82480_, d.m_82526_(f));
    }

    /** Mirrors the incoming direction about the normal (d − 2(d·n)n) and adds random jitter. */
    static Vec3 ricochetDir(Vec3 d, Vec3 n, RandomSource r) {
        // n must be a unit vector for this to be a true mirror.
        Vec3 refl = d.m_82546_(n.m_82490_(2.0 * d.m_82526_(n)));
        // The 0.2 offset before scaling biases exits upward by 0.076 on average.
        Vec3 jitter = new Vec3(r.m_188583_(), r.m_188583_() * 0.7 + 0.2, r.m_188583_()).m_82490_(0.38);
        Vec3 out = refl.m_82549_(jitter).m_82541_();
        // lift exits that run nearly parallel to the surface away from it
        if (out.m_82526_(n) < 0.25) out = out.m_82549_(n.m_82490_(0.6)).m_82541_();
        return out;
    }

    /**
     * Picks the face whose plane lies nearest the point, taken as the struck face.
     */
    static Vec3 aabbNormal(net.minecraft.world.phys.AABB b, Vec3 p, Vec3 travel) {
        double[] dist = {
            Math.abs(p.f_82479_ - b.f_82288_), Math.abs(p.f_82479_ - b.f_82291_),
            Math.abs(p.f_82480_ - b.f_82289_), Math.abs(p.f_82480_ - b.f_82292_),
            Math.abs(p.f_82481_ - b.f_82290_), Math.abs(p.f_82481_ - b.f_82293_)
        };
        Vec3[] n = {
            new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, -1, 0),
            new Vec3(0, 1, 0), new Vec3(0, 0, -1), new Vec3(0, 0, 1)
        };
        int bi = 0; double bd = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            // ties go to a face the ray enters through
            double score = dist[i] - (n[i].m_82526_(travel) < 0 ? 0.0001 : 0.0);
            if (score < bd) { bd = score; bi = i; }
        }
        return n[bi];
    }

    /** The block just behind the impact point, stepped slightly against the surface normal. */
    public static BlockPos impactBlock(Vec3 point, Vec3 normal) {
        // Stepping 0.01 inward keeps a point lying exactly on a face from rounding into the
        // neighbouring air block.
        return BlockPos.m_274446_(point.m_82546_(normal.m_82490_(0.01)));
    }
}
